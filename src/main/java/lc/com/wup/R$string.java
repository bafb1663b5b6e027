/*
 * Holds one constant integer identifier for an application name string resource.
 */
package lc.com.wup;

public final class R$string {
    public static final int app_name=0x7f100027;
    public R$string() {}
}
