package in.garvolin.pigmycollection.comm;

import java.util.HashMap;

/**
 * What the next print holds: the screens fill it and PrinterHelper reads it.
 */
public class ReceiptSession {

    public enum ReportType {CashReceipt, Statement, DailyStatement}

    private static ReceiptSession instance;

    private ReportType bluetoothConnection;
    private String reportPeriod;
    private String branchCode;
    private String receiptDate;
    private String collectorCode;
    private String collectorName;
    private String collectionMode;
    private String agentId;
    private String totalAmount;
    private String customerCode;
    private String tellerName;
    private HashMap<String, String> receiptData;
    private HashMap<String, String> statementData;

    public static ReceiptSession getInstance() {
        if (instance == null) {
            instance = new ReceiptSession();
        }
        return instance;
    }

    public ReportType getBluetoothConnection() {
        return bluetoothConnection;
    }

    public void setBluetoothConnection(ReportType bluetoothConnection) {
        this.bluetoothConnection = bluetoothConnection;
    }

    public String getReportPeriod() {
        return reportPeriod;
    }

    public void setReportPeriod(String reportPeriod) {
        this.reportPeriod = reportPeriod;
    }

    public String getBranchCode() {
        return branchCode;
    }

    public void setBranchCode(String branchCode) {
        this.branchCode = branchCode;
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

    public String getCollectorName() {
        return collectorName;
    }

    public void setCollectorName(String collectorName) {
        this.collectorName = collectorName;
    }

    public String getCollectionMode() {
        return collectionMode;
    }

    public void setCollectionMode(String collectionMode) {
        this.collectionMode = collectionMode;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getCustomerCode() {
        return customerCode;
    }

    public void setCustomerCode(String customerCode) {
        this.customerCode = customerCode;
    }

    public String getTellerName() {
        return tellerName;
    }

    public void setTellerName(String tellerName) {
        this.tellerName = tellerName;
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
