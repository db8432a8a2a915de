/*
 * Four lowercase constants naming version levels, declared from major down to build.
 */
package zero.cli.tasks.repo.management;

public enum VersionFilterType { major, minor, fix, build }
