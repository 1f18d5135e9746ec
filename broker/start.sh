#!/usr/bin/env bash
# Starts the real Apache RocketMQ 4.9.7 name server (127.0.0.1:9876) and broker (10911), from
# Maven Central, in the background; returns once the broker has booted. Pids: target/*.pid.
# The opens let the broker unmap its store files on Java 17.
set -e
cd "$(dirname "$0")/.."
mvn -q -f broker/pom.xml dependency:build-classpath -Dmdep.outputFile="$PWD/target/broker.cp"
run="java --add-opens java.base/java.nio=ALL-UNNAMED --add-opens java.base/jdk.internal.ref=ALL-UNNAMED
	-Drocketmq.home.dir=broker -cp $(cat target/broker.cp) org.apache.rocketmq"
$run.namesrv.NamesrvStartup > target/namesrv.log 2>&1 & echo $! > target/namesrv.pid
$run.broker.BrokerStartup -c broker/broker.conf > target/broker.log 2>&1 & echo $! > target/broker.pid
for i in $(seq 90); do
	grep -q "boot success" target/broker.log && exit 0
	sleep 1
done
cat target/broker.log >&2
exit 1
