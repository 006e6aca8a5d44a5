/*
 * Maps one row of the local users table through xUtils annotations: a row id, user id, token,
 * login and exit times and a head portrait string, each with a plain getter and setter. The
 * database layer reads and writes fields by these column names, so changing a @Column name changes
 * which stored column a field maps to.
 */
package cn.net.calmerio.mcip.android.db;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "users")
public class Users {

    /**
     * isId makes this the table's key column; an object not yet saved holds the int default 0
     * here.
     */
    @Column(name = "id", isId=true)
    private int id;

    @Column(name = "userid")
    private String userid;

    @Column(name = "utoken")
    private String utoken;

    /**
     * Login and exit times are plain longs; the setters accept any value and never check that exit
     * comes after login.
     */
    @Column(name = "ulogintime")
    private long ulogintime;

    @Column(name = "uexittime")
    private long uexittime;
    
    @Column(name = "uheadportrait")
    private String uheadportrait;


	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getUtoken() {
		return utoken;
	}

	public void setUtoken(String utoken) {
		this.utoken = utoken;
	}

	public long getUlogintime() {
		return ulogintime;
	}

	public void setUlogintime(long ulogintime) {
		this.ulogintime = ulogintime;
	}

	public long getUexittime() {
		return uexittime;
	}

	public void setUexittime(long uexittime) {
		this.uexittime = uexittime;
	}

	public String getUheadportrait() {
		return uheadportrait;
	}

	public void setUheadportrait(String uheadportrait) {
		this.uheadportrait = uheadportrait;
	}
	
	
}
