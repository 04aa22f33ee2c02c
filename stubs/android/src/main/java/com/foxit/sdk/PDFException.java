/*
 * Stand-in for the PDF engine's exception (com.foxit.sdk), whose engine no registry here serves:
 * thrown by the project's own PDF core (which hands the work to a served PDF library) when a
 * document or page cannot be read.
 */
package com.foxit.sdk;

public class PDFException extends Exception {

    public PDFException(String message) {
        super(message);
    }

    public PDFException(String message, Throwable cause) {
        super(message, cause);
    }
}
