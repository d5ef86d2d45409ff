package com.telnevex.core.ndb.config;

/**
 * How existing tables are brought up to their entity class. VERSION rebuilds a table when its
 * stored version differs from the class's @Table version.
 */
public enum UpdateTableMethod {
    VERSION
}
