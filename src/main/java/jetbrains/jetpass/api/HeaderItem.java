package jetbrains.jetpass.api;

/**
 * A service as shown in the header of the web UI.
 */
public interface HeaderItem extends IdItem {
}
