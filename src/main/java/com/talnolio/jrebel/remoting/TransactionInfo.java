/*
 * Snapshot of a transaction's project name, server name or URL and failure message, taken at
 * construction; later changes to the transaction are not reflected. Equality and hash use only
 * those three strings, not the transaction reference, so snapshots of different transactions with
 * the same values are equal and collapse in a hash set.
 */
package com.talnolio.jrebel.remoting;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class TransactionInfo {
    
    private Transaction transaction;
    private String project;
    private String server;
    private String exception;

    /**
     * Leaves every field null; two such instances are equal.
     */
    public TransactionInfo() {
    }
    public TransactionInfo(Transaction transaction) {
        this.transaction = transaction;
        this.project = transaction.getProject().getName();
        this.server = transaction.getRemoteServer().getNameOrUrl();
        // The message is captured only when a failure was stored; a failure whose getMessage is
        // null also leaves it null.
        if(transaction.hasException())
            exception = transaction.getException().getMessage();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) { return false; }
        if (obj == this) { return true; }
        // Exact class match, so a subclass instance never equals a TransactionInfo.
        if (obj.getClass() != getClass()) {
            return false;
        }
        TransactionInfo rhs = (TransactionInfo) obj;
        return new EqualsBuilder()
            .append(this.project, rhs.project)
            .append(this.server, rhs.server)
            .append(this.exception, rhs.exception)
            .isEquals();
    }

    @Override
    public int hashCode() {
        HashCodeBuilder hcb = new HashCodeBuilder();
        hcb.append(this.project);
        hcb.append(this.server);
        hcb.append(this.exception);
        return hcb.toHashCode();
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public String getException() {
        return exception;
    }

    public String getProject() {
        return project;
    }

    public String getServer() {
        return server;
    }
}
