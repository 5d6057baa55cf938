package by.pellevan.med;

/**
 * The networks that PluginReg registers; the names are the ones the server uses.
 */
public enum PluginNetwork {
    /**
     * Renaming a constant changes the name the server must send for it.
     */
    Unity,
    AppLovin,
    Facebook,
    IronSource,
    Amazon,
    AdMob,
    InMobi,
    Fyber,
    Vungle
}
