/*
 * Exception subclass that keeps its ItemConfig and passes the name and config.build() result to
 * ClientException.
 */
package app.model;

import app.client.ClientException;

public class ConfiguredItem extends ClientException {

    private final ItemConfig config;

    public ConfiguredItem(String name, ItemConfig config) {
        super(name, config.build());
        this.config = config;
    }

    public ItemConfig getConfig() {
        return config;
    }
}
