/*
 * Keeps an ordered list of network names with no duplicates; the list itself is returned, so
 * callers' changes to it show here.
 */
package com.pelnenix.bearing.client.socialsharing.handlers;

import java.util.ArrayList;
import java.util.List;

/**
 * The networks a post goes to, by name.
 */
public class SocialNetworkSelectionHandler {
    private final List<String> networks = new ArrayList<>();

    public void addNetwork(String network) {
        if (!networks.contains(network)) {
            networks.add(network);
        }
    }

    public List<String> getNetworks() {
        return networks;
    }
}
