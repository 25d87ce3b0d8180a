package com.talvitia.sushipass.activity;

import com.talvitia.sushipass.R;

/**
 * The layouts of the ticket status screens.
 */
public class LayoutFactory {

    /** Net ticket and reservation status (the reservation screen reuses it). */
    public static int GetNetTicketStatusLayout() {
        return R.layout.net_ticket_status_view;
    }

    public static int GetLocalTicketStatusLayout() {
        return R.layout.local_ticket_status_view;
    }
}
