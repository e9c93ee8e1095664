/*
 * Holds one statement row's customer name and amount as text exactly as received;
 * DailyStatementActivity's list adapter reads both through the getters.
 */
package in.garvolin.pigmycollection.statements;

public class StatementEntry {
        public String name;
        public String amount;

        public StatementEntry(String name, String amount) {
            setName(name);
            setAmount(amount);
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAmount() {
            return amount;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }
    }
