/*
 * Declares the operations callers use to store, look up, trim and delete PolicyTable rows,
 * returning ids, row counts, lists or raw Cursors; the implementing class supplies the actual SQL.
 */
package zenvilor.com.skymdm.db;

import android.database.Cursor;

import java.util.List;

public interface PolicyDao {
    long insertPolicy(PolicyTable policy);

    int deleteToWorkPolicy(int autoId);

    int deleteUnusedPolicies(int noOfPolicies);

    int deleteAll();

    Integer getPolicyId();

    Integer getPolicyIdVersion(int id);

    Cursor selectAll();

    List<PolicyTable> getMostRecentPolicies(int noOfPolicies);

    Cursor getMostRecentPoliciesCursor(int noOfPolicies);

    List<PolicyTable> getToWorkProfilePolicies();

    void updateCreatedTime(Long createdTime, String payload, int id, int version);
}
