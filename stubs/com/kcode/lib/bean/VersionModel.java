// Stand-in for com.kcode.lib.bean.VersionModel (kcode update library): the version JSON
// {"versionCode":2,"versionName":"1.1","content":"notes","url":"http://.../app.apk"}, read with Gson.
package com.kcode.lib.bean;

import java.io.Serializable;

public class VersionModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private int versionCode;
    private String versionName;
    private String content;
    private String url;

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }
}
