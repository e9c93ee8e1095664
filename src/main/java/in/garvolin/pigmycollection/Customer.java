/*
 * Plain data holder for one customer of the agent, filled either from a server reply or from a
 * database cursor. No setter checks its input, so every field is stored exactly as given.
 */
package in.garvolin.pigmycollection;

public class Customer {
	

	/**
	 * Becomes the _id primary key on insert, so two customers with the same id cannot both be
	 * stored.
	 */
	private int customerId;
	private String sequenceNumber;
	private String accountNumber;
	private String name;
    private String maturityDate;
	private String accountStatus;

	
	public String getAccountNumber() {
		return accountNumber;
	}

	public void setId(int id) {
		this.customerId = id;
	}

	public void setMaturityDate(String maturityDate) {
		this.maturityDate = maturityDate;
	}
	public String getAccountStatus(){
		return accountStatus;
	}
	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}
	
	public int getId() {
		return customerId;
	}

	public void setAccountStatus(String accountStatus) {
		this.accountStatus = accountStatus;
	}


	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(String sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}


}
