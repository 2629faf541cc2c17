/*
 * Checked exception for quick-search failures; the search service wraps any error from building or
 * running a query as its cause.
 */
package com.zallero.requester.service.quicksearch;

public class QuickSearchException extends Exception{

    private static final long serialVersionUID = -4000909024555145352L;


    public QuickSearchException(String message, Throwable cause){
        super(message, cause);
    }

    public QuickSearchException(String message){
        super(message);
    }

}
