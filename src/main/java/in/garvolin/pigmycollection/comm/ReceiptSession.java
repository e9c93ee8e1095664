/*
 * Holds one lazily created, process-wide instance of plain fields that describe the next printout:
 * the report type, dates and times, collector and customer details, amounts, and maps of receipt
 * or statement data. Screens set the fields before printing and the print code reads them. Nothing
 * here resets them, so a value from an earlier print stays until it is overwritten.
 */
package in.garvolin.pigmycollection.comm;

import java.util.HashMap;

/**
 * What the next print holds: the screens fill it and PrinterHelper reads it.
 */
public class ReceiptSession {

    /**
     * The kinds of printout a session can describe.
     */
    public enum ReportType {CashReceipt, Statement, DailyStatement}

    /**
     * Created by the first getInstance call and kept for the life of the process.
     */
    private static ReceiptSession instance;

    private ReportType reportType;
    private String printDate;
    private String printTime;
    private String receiptDate;
    private String collectorCode;
    private String customerId;
    /**
     * Amounts are kept as text, so no arithmetic or formatting happens here.
     */
    private String amount;
    private String customerName;
    private String referenceNo;
    private String totalAmount;
    private String statementDate;
    /**
     * Both maps are stored by reference: the setter keeps the caller's map, so later changes to it
     * show through the getter.
     */
    private HashMap<String, String> receiptData;
    private HashMap<String, String> statementData;

    /**
     * The null check and the creation are not synchronized, so a single instance is ensured only
     * while calls come from one thread.
     */
    public static ReceiptSession getInstance() {
        if (instance == null) {
            instance = new ReceiptSession();
        }
        return instance;
    }

    public ReportType getReportType() {
        return reportType;
    }

    public void setReportType(ReportType reportType) {
        this.reportType = reportType;
    }

    public String getPrintDate() {
        return printDate;
    }

    public void setPrintDate(String printDate) {
        this.printDate = printDate;
    }

    public String getPrintTime() {
        return printTime;
    }

    public void setPrintTime(String printTime) {
        this.printTime = printTime;
    }

    public void setReceiptDate(String receiptDate) {
        this.receiptDate = receiptDate;
    }

    public String getCollectorCode() {
        return collectorCode;
    }

    public void setCollectorCode(String collectorCode) {
        this.collectorCode = collectorCode;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getReferenceNo() {
        return referenceNo;
    }

    public void setReferenceNo(String referenceNo) {
        this.referenceNo = referenceNo;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getStatementDate() {
        return statementDate;
    }

    public void setStatementDate(String statementDate) {
        this.statementDate = statementDate;
    }

    public HashMap<String, String> getReceiptData() {
        return receiptData;
    }

    public void setReceiptData(HashMap<String, String> receiptData) {
        this.receiptData = receiptData;
    }

    public HashMap<String, String> getStatementData() {
        return statementData;
    }

    public void setStatementData(HashMap<String, String> statementData) {
        this.statementData = statementData;
    }
}
