/*
 * Describes one container by id, name and image, with an optional service that defaults to null.
 */
package com.altatix.runner.docker

data class DockerContainer(
    val id: String,
    val name: String,
    val image: String,
    val service: String? = null,
)
