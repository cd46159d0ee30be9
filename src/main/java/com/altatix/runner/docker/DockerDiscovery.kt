/*
 * Pairs an availability flag with the list of containers that were found.
 */
package com.altatix.runner.docker

data class DockerDiscovery(val available: Boolean, val containers: List<DockerContainer>)
