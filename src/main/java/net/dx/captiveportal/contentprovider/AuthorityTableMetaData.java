/*
 * Constants shared by the provider and its clients: the content Uri built from the authority and
 * table name, the MIME type the provider reports, and the mac and time column keys.
 */
package net.dx.captiveportal.contentprovider;

import android.net.Uri;

/**
 * 上网权限表：每行是一个Mac的授权及授权时间(毫秒)
 */
public final class AuthorityTableMetaData {

    public static final String AUTHORITY = "net.dx.captiveportal.authority";
    public static final String TABLE_NAME = "authority";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.net.dx.captiveportal.authority";

    public static final String MAC = "mac";
    public static final String TIME = "time";

    private AuthorityTableMetaData() {
    }
}
