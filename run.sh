#!/usr/bin/env bash
# Local start: builds the jar, loads the stand-in lake (stubs/lake/*.sql), runs
# ma.awb.jobs.MainJob <env> (default: local) in local Spark, then shows the two output tables.
# `./run.sh --class NAME ARGS...` only runs class NAME in that local Spark (stubs/spark-sql does).
set -euo pipefail
cd "$(dirname "$0")"
# Spark 3.5 on Java 17: without these, Spark and Hive fail at start with InaccessibleObjectException.
FLAGS=(-XX:+IgnoreUnrecognizedVMOptions -Djdk.reflect.useDirectMethodHandle=false)
for p in java.lang java.lang.invoke java.lang.reflect java.io java.net java.nio java.util \
         java.util.concurrent java.util.concurrent.atomic jdk.internal.ref sun.nio.ch sun.nio.cs \
         sun.security.action sun.util.calendar; do
  FLAGS+=("--add-opens=java.base/$p=ALL-UNNAMED")
done
# Local Spark on small data: few shuffle partitions, small memory pages (a gold-layer task holds dozens
# of sorts at once); and two adaptive-optimizer rules left out, whose row-count estimate recurses
# through every join of the gold layer's deep plans and never ends.
LOCAL_SPARK=(-Dspark.sql.shuffle.partitions=2 -Dspark.buffer.pageSize=1m
  -Dspark.sql.adaptive.optimizer.excludedRules=org.apache.spark.sql.catalyst.optimizer.OptimizeOneRowPlan,org.apache.spark.sql.catalyst.optimizer.EliminateLimits)
spark_java() {
  java "${FLAGS[@]}" -Dspark.master="local[*]" -Dspark.ui.enabled=false "${LOCAL_SPARK[@]}" \
    -cp "target/classes:target/test-classes:$(cat target/classpath.txt)" "$@"
}
if [ "${1:-}" = "--class" ]; then
  shift
  spark_java "$@"
  exit
fi
env="${1:-local}"
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
spark_java stubs.SparkSql -f stubs/lake/*.sql
spark_java ma.awb.jobs.MainJob "$env"
spark_java stubs.SparkSql -f stubs/show-outputs.sql
