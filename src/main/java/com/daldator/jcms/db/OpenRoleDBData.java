package com.daldator.jcms.db;

/**
 * Marker interface for DBData objects.
 */
public interface OpenRoleDBData {
}
