/*
 * Serializable holder for update details: version code, version string, info text and apkUrl.
 */
package com.talneza.peiyinbao.data;

import java.io.Serializable;

public class AppUpdateData implements Serializable {

    private static final long serialVersionUID = 1516554668225616L;

    public int verCode;
    public String version;
    public String info;
    public String apkUrl;
}
