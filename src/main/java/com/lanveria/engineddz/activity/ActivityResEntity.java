/*
 * Plain holder for one resdownload row, filled by ActivityResDao.selectData and passed to its
 * insert and update methods; version stays 0 until it is set.
 */
package com.lanveria.engineddz.activity;

public class ActivityResEntity {

	private int version;
	private String savePath;
	private String entityName;

	public String getEntityName() {
		return entityName;
	}

	public String getSavePath() {
		return savePath;
	}

	public int getVersion() {
		return version;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * Readable form that lists all three fields.
	 */
	@Override
	public String toString() {
		return "ActivityResEntity [version=" + version + ", savePath="
				+ savePath + ", entityName=" + entityName + "]";
	}

}
