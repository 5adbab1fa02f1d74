#!/usr/bin/env bash
# Adds to lo each address in stubs/remote/hosts that is not loopback, so that the names mapped to
# them reach RemoteStandIn on this machine (needs root; run by the build, stubs/run and .ci/run).
cd "$(dirname "$0")/../.."
for address in $(grep -v '^#' stubs/remote/hosts | awk '$1 !~ /^127\./ {print $1}' | sort -u); do
  ip -4 addr show dev lo | grep -q "inet $address/" || ip addr add "$address/32" dev lo 2>/dev/null || true
done
