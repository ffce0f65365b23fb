/*
 * Describes one row of the appInfo table: package identity, catalogue details held as strings,
 * version numbers, and the int state and progress values that the DAO reads and updates by
 * pkgName. Room builds instances through the first constructor and sets id afterwards. The second
 * constructor is marked @Ignore, is meant for callers, and fills commons, appliactions and
 * category with empty strings. Neither constructor sets id, so new instances carry 0, which the
 * insert turns into a newly generated key.
 */
package zenvilor.com.skymdm.db;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * No indices are declared, so pkgName is not unique and the same package can occupy several rows
 * with different ids.
 */
@Entity(tableName = "appInfo")
public class AppInfoTable {
    // 自增ID
    @PrimaryKey(autoGenerate = true)
    public int id;

    public String deviceMode;
    // modes 公共应用
    public String commons;
    // modes 提权应用
    public String appliactions;
    public int version;
    // 应用分类
    public String category;

    public String app_id;
    public String name;
    public String icon;
    public int minAndroidSdkVersion;
    public String versionString;
    public int versionCode;
    public int layoutVersion;
    public String pkgName;
    public String description;
    public String download_url;
    public String screenshots;
    public String permissions;
    public String support_manage_configurations;
    public String website;
    public String email;

    /**
     * selectAppState reads this field and updateState writes it. It is a plain int, and no range
     * is enforced here.
     */
    public int state;
    // 下载进度
    public int progress;


    /**
     * Room matches cursor columns to these parameters by name, so renaming a parameter away from
     * its field name would break the mapping.
     */
    public AppInfoTable(String deviceMode, String commons, String appliactions, int version,
                        String category, String app_id, String name, String icon,
                        int minAndroidSdkVersion, String versionString, int versionCode,
                        int layoutVersion, String pkgName, String description, String download_url,
                        String screenshots, String permissions, String support_manage_configurations,
                        String website, String email, int state, int progress) {
        this.deviceMode = deviceMode;
        this.commons = commons;
        this.appliactions = appliactions;
        this.version = version;
        this.category = category;
        this.app_id = app_id;
        this.name = name;
        this.icon = icon;
        this.minAndroidSdkVersion = minAndroidSdkVersion;
        this.versionString = versionString;
        this.versionCode = versionCode;
        this.layoutVersion = layoutVersion;
        this.pkgName = pkgName;
        this.description = description;
        this.download_url = download_url;
        this.screenshots = screenshots;
        this.permissions = permissions;
        this.support_manage_configurations = support_manage_configurations;
        this.website = website;
        this.email = email;
        this.state = state;
        this.progress = progress;
    }

    /**
     * Room skips this constructor, which takes no commons, appliactions or category.
     */
    @Ignore
    public AppInfoTable(String deviceMode, int version, String app_id,
                        String name, String icon, int minAndroidSdkVersion, String versionString,
                        int versionCode, int layoutVersion, String pkgName, String description,
                        String download_url, String screenshots, String permissions, String support_manage_configurations,
                        String website, String email, int state, int progress) {
        this.deviceMode = deviceMode;
        // These three fields get empty strings rather than null, so they are stored as empty text
        // and read back that way instead of as null.
        this.commons = "";
        this.appliactions = "";
        this.version = version;
        this.category = "";
        this.app_id = app_id;
        this.name = name;
        this.icon = icon;
        this.minAndroidSdkVersion = minAndroidSdkVersion;
        this.versionString = versionString;
        this.versionCode = versionCode;
        this.layoutVersion = layoutVersion;
        this.pkgName = pkgName;
        this.description = description;
        this.download_url = download_url;
        this.screenshots = screenshots;
        this.permissions = permissions;
        this.support_manage_configurations = support_manage_configurations;
        this.website = website;
        this.email = email;
        this.state = state;
        this.progress = progress;
    }


}
