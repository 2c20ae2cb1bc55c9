#!/usr/bin/env bash
# Starts the stand-in web service (StubServer.CStubServer, with MapServer behind it) and then the program
# ValdeTo.CMainFrame with the shipped code base and the given name=value start parameters.
set -eu
cd "$(dirname "$0")/.."
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
CP="target/classes:$(cat target/cp.txt)"
export LANG=C.UTF-8
java -cp "$CP" StubServer.CStubServer port=18080 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
for i in $(seq 50); do curl -s -o /dev/null "http://127.0.0.1:18080/ris?service=miscinfo&action=GetConfiguredRights" && break; sleep 0.2; done
java --add-exports java.desktop/sun.awt.image=ALL-UNNAMED -Dfile.encoding=UTF-8 -cp "$CP" ValdeTo.CMainFrame \
	"codebase=file:$PWD/001_ValdeTo/codebase/" "$@"
