// Stand-in for the platform's kinds of database behind a route.
package kd.bos.db;

public enum DBType {
    H2,
    ClickHouse
}
