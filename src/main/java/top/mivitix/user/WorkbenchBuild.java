/*
 * Build constants: preview mode is off, plus the app's home page address.
 */
package top.mivitix.user;

final class WorkbenchBuild {
    static final boolean PREVIEW = false;
    static final String HOME_PAGE = "https://app.example/user/";
}
