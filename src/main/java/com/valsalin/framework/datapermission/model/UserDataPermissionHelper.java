/*
 * Three ThreadLocals hold the current thread's data permissions, sensitive-column settings and
 * page permissions, so shared code can read them without passing them along. Callers set a value,
 * read it while the same thread does its work, then call the matching remove, since a value left
 * in place stays visible to later work on that thread.
 */
package com.valsalin.framework.datapermission.model;

/**
 * @Description: 将用户数据权限保存到上下文, 用于公用代码分离
 */
public class UserDataPermissionHelper {

    /**
     * The private constructor keeps the class to its static methods.
     */
    private UserDataPermissionHelper() {

    }

    private static final ThreadLocal<UserDataPermission> USER_DATA_PERMISSION = new ThreadLocal<UserDataPermission>();
    private static final ThreadLocal<UserSensitiveColumn> USER_SENSITIVE_COLUMN = new ThreadLocal<UserSensitiveColumn>();
    private static final ThreadLocal<UserPagePermission> USER_PAGE_PERMISSION_THREAD_LOCAL = new ThreadLocal<UserPagePermission>();


    /**
     * 保存用户可见、可写权限信息
     */
    public static void setUserDataPermission(UserDataPermission userDataPermission) {
        USER_DATA_PERMISSION.set(userDataPermission);
    }

    /**
     * 保存用户需要脱敏信息
     */
    public static void setUserSensitiveColumn(UserSensitiveColumn userSensitiveColumn) {
        USER_SENSITIVE_COLUMN.set(userSensitiveColumn);
    }

    /**
     * 获取用户可见、可写权限信息
     */
    public static UserDataPermission getUserDataPermission() {
        final UserDataPermission userDataPermission = USER_DATA_PERMISSION.get();
        // Never returns null: if nothing was set, a new empty UserDataPermission (isAdmin false)
        // is returned but not stored, so changes made to it are lost.
        return null != userDataPermission ? userDataPermission : new UserDataPermission();
    }

    /**
     * 获取用户需要脱敏信息
     */
    public static UserSensitiveColumn getUserSensitiveColumn() {
        final UserSensitiveColumn userSensitiveColumn = USER_SENSITIVE_COLUMN.get();
        // If nothing was set, a new instance is returned but not stored in the thread.
        return null != userSensitiveColumn ? userSensitiveColumn : new UserSensitiveColumn();
    }


    /**
     * 删除上下文中用户可见、可写权限信息
     */
    public static void removeUserDataPermission() {
        USER_DATA_PERMISSION.remove();
    }

    /**
     * 删除上下文中用户需要脱敏信息
     */
    public static void removeUserSensitiveColumn() {
        USER_SENSITIVE_COLUMN.remove();
    }

    public static void setUserPagePermission(UserPagePermission userPagePermission) {
        USER_PAGE_PERMISSION_THREAD_LOCAL.set(userPagePermission);
    }

    public static UserPagePermission getUserPagePermission() {
        // Unlike the other two getters, this one returns null when nothing was set, so callers
        // must check for it.
        return USER_PAGE_PERMISSION_THREAD_LOCAL.get();
    }

    public static void removeUserPagePermission() {
        USER_PAGE_PERMISSION_THREAD_LOCAL.remove();
    }
}
