/*
 * STAND-IN for the bank's REST service (pigmy-restws), which is outside code. It answers the
 * app's https URLs on 127.0.0.1:443 (a hosts file points their names here, a trust store trusts
 * standin.p12) with state kept in memory and seeded from bank.txt: OTP activation, MPIN login,
 * cash receipts and the reports computed from the receipts recorded.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class BankServer {

    public static final String DIR = "stubs/host/";
    private static final DateTimeFormatter REPORT_DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final SecureRandom RANDOM = new SecureRandom();

    static class Agent {
        String code, mobile, name, otp, mpin;
        BigDecimal balance;
        final List<String[]> customers = new ArrayList<>();
    }

    static class Receipt {
        final String agentCode, customerId, customerName;
        final BigDecimal amount;
        final LocalDate date = LocalDate.now();

        Receipt(String agentCode, String customerId, String customerName, BigDecimal amount) {
            this.agentCode = agentCode;
            this.customerId = customerId;
            this.customerName = customerName;
            this.amount = amount;
        }
    }

    private String bankId;
    private final Map<String, Agent> agents = new HashMap<>();
    private final List<Receipt> receipts = new ArrayList<>();
    private HttpsServer server;
    private int nextRef = 1;

    public BankServer() throws IOException {
        reset();
    }

    /** Back to the seed data: no MPIN set, no OTP pending, no receipts. */
    public synchronized void reset() throws IOException {
        agents.clear();
        receipts.clear();
        nextRef = 1;
        Agent agent = null;
        for (String line : Files.readAllLines(Paths.get(DIR + "bank.txt"))) {
            String[] f = line.split("\\|");
            if (f[0].equals("bank")) {
                bankId = f[1];
            } else if (f[0].equals("agent")) {
                agent = new Agent();
                agent.code = f[1];
                agent.mobile = f[2];
                agent.name = f[3];
                agent.balance = new BigDecimal(f[4]);
                agents.put(agent.code, agent);
            } else if (f[0].equals("customer")) {
                agent.customers.add(new String[]{f[1], f[2], f[3], f[4], f[5], f[6]});
            }
        }
    }

    /** One more customer of this agent, given as bank.txt's fields after "customer" (maturity date may be empty). */
    public synchronized void customer(String agentCode, String fields) {
        agents.get(agentCode).customers.add(fields.split("\\|", -1));
    }

    /** The activation SMS the bank sends; the OTP's place in it goes back to the app. */
    public static String activationSms(String otp) {
        return "Dear agent, " + otp + " is your pigmy activation OTP. Do not share it.";
    }

    public synchronized void start() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (FileInputStream in = new FileInputStream(DIR + "standin.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/pigmy-restws/pigmy/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath().replace("/pigmy-restws/pigmy/", "");
            reply = answer(path, request);
        } catch (Exception e) {
            reply = failure("Bad request: " + e.getMessage());
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public synchronized JSONObject answer(String path, JSONObject request) throws Exception {
        Agent agent = agents.get(request.optString(path.startsWith("auth/reg") ? "accountno" : "agentCode"));
        if (agent == null) {
            return failure("Agent not found");
        }
        switch (path) {
            case "auth/reg":
                return register(agent, request);
            case "auth/agent-login/":
                return login(agent, request);
            case "collection/cash-recipts":
                return cashReceipt(agent, request);
            case "reports/collection-summary-details":
                return summary(agent, request.getInt("days"), null);
            case "reports/customerwise-collection-summary":
                return summary(agent, request.getInt("days"), request.getString("customerId"));
            case "reports/tran-history":
                return tranHistory(agent, request.getString("tranDate"));
            default:
                return failure("Unknown service " + path);
        }
    }

    private JSONObject register(Agent agent, JSONObject request) throws Exception {
        if (!agent.mobile.equals(request.optString("agentMobile"))) {
            return failure("Mobile number is not registered for this agent");
        }
        if (request.optString("step").equals("1")) {
            if (!bankId.equals(request.optString("bankId"))) {
                return failure("Unknown bank");
            }
            agent.otp = String.valueOf(100000 + RANDOM.nextInt(900000));
            int start = activationSms(agent.otp).indexOf(agent.otp);
            return success("OTP sent to " + agent.mobile).put("agentCode", agent.code).put("otp", agent.otp)
                    .put("startIndex", start).put("endIndex", start + agent.otp.length() - 1);
        }
        if (agent.otp == null || !agent.otp.equals(request.optString("otp"))) {
            return failure("Invalid OTP");
        }
        agent.mpin = request.getString("pin");
        agent.otp = null;
        return success("Agent activated");
    }

    private JSONObject login(Agent agent, JSONObject request) throws Exception {
        if (agent.mpin == null || !agent.mpin.equals(request.optString("pin")) || !bankId.equals(request.optString("bankId"))) {
            return failure("Invalid MPIN");
        }
        JSONArray customers = new JSONArray();
        for (String[] c : agent.customers) {
            JSONObject customer = new JSONObject().put("id", Integer.parseInt(c[0])).put("customerId", c[1])
                    .put("customerName", c[2]).put("accountNumber", c[3]).put("statusDisplay", c[4]);
            if (!c[5].isEmpty()) {
                customer.put("maturityDate", LocalDate.parse(c[5]).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
            }
            customers.put(customer);
        }
        return success("Login successful").put("agentName", agent.name).put("agentCode", agent.code)
                .put("agentBalance", agent.balance.toPlainString()).put("pigmyAgentCustomers", customers);
    }

    private JSONObject cashReceipt(Agent agent, JSONObject request) throws Exception {
        BigDecimal amount = new BigDecimal(request.getString("amount")).setScale(2);
        if (amount.signum() <= 0) {
            return failure("Invalid amount");
        }
        for (String[] c : agent.customers) {
            if (c[0].equals(request.optString("id"))) {
                receipts.add(new Receipt(agent.code, c[0], c[2], amount));
                agent.balance = agent.balance.add(amount);
                return success("Transaction successful").put("refNo", String.format("PG%08d", nextRef++))
                        .put("agentBalance", agent.balance.toPlainString());
            }
        }
        return failure("Customer not found");
    }

    private JSONObject summary(Agent agent, int days, String customerId) throws Exception {
        LocalDate from = LocalDate.now().minusDays(days - 1);
        TreeMap<LocalDate, BigDecimal> byDate = new TreeMap<>();
        BigDecimal total = BigDecimal.ZERO.setScale(2);
        for (Receipt r : receipts) {
            if (r.agentCode.equals(agent.code) && !r.date.isBefore(from)
                    && (customerId == null || customerId.equals(r.customerId))) {
                byDate.merge(r.date, r.amount, BigDecimal::add);
                total = total.add(r.amount);
            }
        }
        JSONArray rows = new JSONArray();
        for (Map.Entry<LocalDate, BigDecimal> e : byDate.entrySet()) {
            rows.put(new JSONObject().put("date", e.getKey().format(REPORT_DATE)).put("amount", e.getValue().toPlainString()));
        }
        return success("Collection summary").put("collectionSummary", rows).put("total", total.toPlainString());
    }

    private JSONObject tranHistory(Agent agent, String tranDate) throws Exception {
        LocalDate date = LocalDate.parse(tranDate, DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.ENGLISH));
        JSONArray rows = new JSONArray();
        for (Receipt r : receipts) {
            if (r.agentCode.equals(agent.code) && r.date.equals(date)) {
                rows.put(new JSONObject().put("customerName", r.customerName).put("amount", r.amount.toPlainString()));
            }
        }
        return success("Transactions of " + tranDate).put("pigmyTranLog", rows);
    }

    private static JSONObject success(String message) throws Exception {
        return new JSONObject().put("success", true).put("message", message);
    }

    private static JSONObject failure(String message) {
        try {
            return new JSONObject().put("success", false).put("message", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
