/*
 * Reads the window and screen boxes, either possibly null, and moves the window.
 */
package app.dorberex.desktop

public interface FrontWindowHook {
    public fun bounds(): FrontLocal.Box?

    public fun screen(): FrontLocal.Box?

    public fun setBounds(b: FrontLocal.Box)
}
