/*
 * Holds one DNS entry: a name, two server addresses, a comment and a row id.
 */
package htmt.changedns.db;

public class DNSItem 
{
	/**
	 * Stays 0 unless setId is called, since the constructor leaves it out. Items from
	 * DNSDBHandler.getDNS keep 0, so callers must set it before updateDNS or deleteDNS.
	 */
	private long id = 0;
	private String dnsname = null;
	private String dns1 = null;
	private String dns2 = null;
	private String dnscomment = null;
	
	public DNSItem(String _dnsname, String _dns1, String _dns2, String _dnscomment)
	{
		this.dnsname = _dnsname;
		this.dns1 = _dns1;
		this.dns2 = _dns2;
		this.dnscomment = _dnscomment;
	}
	
	public long getId() 
	{
		return id;
	}
	
	public void setId(long _id) 
	{
		this.id = _id;
	}

	public String getDnsname() 
	{
		return dnsname;
	}

	public void setDnsname(String dnsname) 
	{
		this.dnsname = dnsname;
	}

	public String getDns1() 
	{
		return dns1;
	}

	public void setDns1(String dns1) 
	{
		this.dns1 = dns1;
	}

	public String getDns2()
	{
		return dns2;
	}

	public void setDns2(String dns2) 
	{
		this.dns2 = dns2;
	}

	public String getDnscomment()
	{
		return dnscomment;
	}

	public void setDnscomment(String dnscomment) 
	{
		this.dnscomment = dnscomment;
	}
	
}
