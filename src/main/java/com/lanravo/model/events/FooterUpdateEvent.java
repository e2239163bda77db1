package com.lanravo.model.events;

/**
 * Posted after the stored user was refreshed from the server, so footers showing balances redraw.
 */
public class FooterUpdateEvent {
}
