#!/usr/bin/env bash
# The start: builds if needed, starts the server replacement (stubs/server) on the port of the
# api_base_url setting, and launches the app from its launcher under Robolectric, signed in as the
# seeded user. Prints the activity, section, tab and texts on screen, and where the picture is.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test -Dtest=AppStartTest -Dsurefire.failIfNoSpecifiedTests=false
