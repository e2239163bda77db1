package com.lanravo.model;

/**
 * Support options: the subjects a ticket may have and where the help articles live. The help URL
 * answers a JSON list of categories, and URL + "/" + category id answers that category's
 * articles.
 */
public class SupportInfo {
    private String[] ticketSubjects;
    private String[] gdprTicketSubjects;
    private String helpCategoriesUrl;

    public String[] getTicketSubjects() {
        return ticketSubjects;
    }

    /**
     * Subjects offered only where data-protection requests apply.
     */
    public String[] getGDPRTicketSubjects() {
        return gdprTicketSubjects;
    }

    public String getHelpCategoriesUrl() {
        return helpCategoriesUrl;
    }
}
