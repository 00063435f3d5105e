package com.daldator.jcms.db;

/**
 * Interface for {@link DBData} tables that should be historized.
 */
public interface HistorizedDBData extends DBData {

}
