package com.oblalor.android.lib.login;

/**
 * The login and register dialogs over the member center page (layout activity_member_center).
 */
public class MemberCenterActivity extends LoginAllActivity {
}
