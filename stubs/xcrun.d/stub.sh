# Shared setup of the Xcode stand-ins (sourced): data files in $STUB_DATA (default stubs/data),
# state (boots, installs, companion pids) in $STUB_STATE, calls appended to $STUB_LOG.
stubs=$(cd "$(dirname "$0")" && pwd); stubs=${stubs%/xcrun.d}
data=${STUB_DATA:-$stubs/data}; state=${STUB_STATE:-${TMPDIR:-/tmp}/apple-stub-state}
mkdir -p "$state"; touch "$state/booted" "$state/installed"
{ printf '%s' "${0##*/}"; printf " '%s'" "$@"; echo; } >>"${STUB_LOG:-/dev/null}"
# rows FILE: the data rows of $data/FILE without comments.
rows() { grep -v '^#' "$data/$1" 2>/dev/null | grep .; }
