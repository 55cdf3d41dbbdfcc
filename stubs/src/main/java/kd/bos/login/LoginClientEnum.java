// Stand-in for the host platform's login client kinds.
package kd.bos.login;

public enum LoginClientEnum {
    WEB, MOBILE, API
}
