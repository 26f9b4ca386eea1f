package cn.mivevex.doctor.mode;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;

/**
 * A drug that can be prescribed, from AllDrugsInfo and stored in the local DB under its server id.
 */
public class DrugList implements BaseEntity {

	@Id
	@NoAutoIncrement
	private int id;
	private String name;
	private String unit;
	/**
	 * DRUG_TYPE codes joined by ";".
	 */
	private String drugTypeCode;
	/**
	 * 0 = no limit.
	 */
	private double maxDosage;
	private String py;
	private String pingyin;
	/**
	 * Sort key, higher first.
	 */
	private int power;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getUnit() {
		return unit;
	}

	public String getDrugTypeCode() {
		return drugTypeCode;
	}

	public double getMaxDosage() {
		return maxDosage;
	}
}
