/*
 * Builds a contact-form support ticket with one static factory that sets the type to CONTACT_US
 * and copies the caller's values into the private fields, which have no getters or setters.
 */
package com.lanravo.model;

/**
 * A support ticket, sent by the contact form.
 */
public class SupportTicket {
    private static final String CONTACT_US = "CONTACT_US";

    private String type;
    private String subject;
    private String message;
    private String matchId;
    // -1 when no player is reported.
    private int reportedUserId;
    private String reportedChatMessageId;

    /**
     * Stores each argument as given, with no checks. A null matchId or reportedChatMessageId stays
     * null, and the caller passes -1 as reportedUserId when no player is reported.
     */
    public static SupportTicket createContactUsSupportTicket(String subject, String message, String matchId,
                                                             int reportedUserId, String reportedChatMessageId) {
        SupportTicket ticket = new SupportTicket();
        ticket.type = CONTACT_US;
        ticket.subject = subject;
        ticket.message = message;
        ticket.matchId = matchId;
        ticket.reportedUserId = reportedUserId;
        ticket.reportedChatMessageId = reportedChatMessageId;
        return ticket;
    }
}
