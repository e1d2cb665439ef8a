/*
 * Gives lookup access to a bundled area database of provinces, cities and counties. The lazily
 * created singleton builds DBOptions2, whose DBHelper copies the asset city.db into the app's
 * databases directory as area.db before the database is opened, so queries read that copy. Rows
 * are read by position: column 0 is the id, 1 the name, 2 the parent id and 3 fname. getProvinces
 * fills the name-to-id map that getCityByProvince needs, so it must run first.
 */
package com.peltevo.yaobao.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.peltevo.yaobao.bean.Address;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AreaUtil {
	public DBOptions2 mDBOptions2;
	private static AreaUtil mAreaUtil;

	private AreaUtil(Context mContext) {
		mDBOptions2 = new DBOptions2(mContext);
	}

	/**
	 * The first call's context builds the database; contexts passed to later calls are ignored.
	 */
	public static AreaUtil getInstance(Context context) {
		if (mAreaUtil == null) {
			mAreaUtil = new AreaUtil(context);
		}
		return mAreaUtil;
	}

	public class DBOptions2 {
		public static final String TABLE_PROVINCE = "province";// 省级表名
		public static final String TABLE_CITY = "city";// 市级表名
		public static final String TABLE_COUNTY = "county";// 县级表名
		/**
		 * Maps each city name to its position in the list returned by the latest getCity call; it
		 * is cleared at the start of each call, and LinkedHashMap keeps the cities in query order.
		 */
		public Map<String, Integer> index = new LinkedHashMap<String, Integer>();

		DBHelper dbhelper;// 数据库辅助对象
		SQLiteDatabase db;// 数据库对象

		public DBOptions2(Context context) {

			dbhelper = new DBHelper(context);
			// Opening happens after DBHelper's constructor has copied the asset file, so the
			// tables already exist and onCreate has nothing to build.
			db = dbhelper.getWritableDatabase();
		}

		/**
		 * Province name to province id, filled by getProvinces and read by getCityByProvince.
		 */
		private Map<String, String> mProvincesToID;
		private String[] provinces;

		/** 获取所有的省份 */
		public String[] getProvinces() {
			// The first call creates the map and queries; later calls return the cached array
			// without touching the database.
			if (mProvincesToID == null) {
				mProvincesToID = new HashMap<String, String>();
			} else if (provinces != null) {
				// 已经查找过省份，直接返回
				return provinces;
			}

			// 查找省份
			String proSql = "select * from " + TABLE_PROVINCE + " order by "
					+ "sort";
			Cursor cursor = db.rawQuery(proSql, null);

			// The array is sized to the row count and filled by cursor position, so it follows the
			// sort column order.
			provinces = new String[cursor.getCount()];
			if (cursor != null && cursor.moveToFirst()) {
				do {
					String province = cursor.getString(1);
					mProvincesToID.put(province, cursor.getString(0));
					provinces[cursor.getPosition()] = province;
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			return provinces;
		}

		/** 根据省份查询所属市级城市 */
		public String[] getCityByProvince(String province) {
			String[] cities = null;
			// Returns null when the province name is unknown or the province has no cities.
			if (mProvincesToID.containsKey(province)) {
				String provinceId = mProvincesToID.get(province);
				// 查找pid为当前省份id的市级
				Cursor cursor = db.query(TABLE_CITY, null, "pid IS '"
						+ provinceId + "'", null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {

					cities = new String[cursor.getCount()];
					int i = 0;
					do {
						// 获取市级城市的名称
						cities[i++] = cursor.getString(1);
					} while (cursor.moveToNext());
				}
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}

			return cities;
		}

		/** 根据市级城市名称查询所属县级城市 */
		public String[] getCountyByCity(String city) {
			String[] countys = null;
			String cityId = null;

			// 按名称查找市级城市的id
			Cursor cursor = db.query(TABLE_CITY, null, "name IS '" + city + "'",
					null, null, null, null);

			// Only the first city with this name is used; if none matches, cityId stays null and
			// the method returns null.
			if (cursor != null && cursor.moveToFirst()) {
				// id
				cityId = cursor.getString(0);
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

			// 通过cid查找该市级所拥有的县级
			if (cityId != null) {
				Cursor county = db.query(TABLE_COUNTY, null, "cid IS " + cityId,
						null, null, null, null);
				if (county != null && county.moveToFirst()) {

					countys = new String[county.getCount()];
					int i = 0;
					do {
						// 查询出所有县级的名称
						countys[i++] = county.getString(1);
					} while (county.moveToNext());
				}
				if (county != null && !county.isClosed()) {
					county.close();
				}

			}

			return countys;
		}

		/**
		 * Runs the given SQL and turns every row into an Address of type t, giving an empty list
		 * when there are no rows. Columns 2 and 3 are read inside try blocks, so tables with fewer
		 * columns still yield entries with pid and fname left unset.
		 */
		public ArrayList<Address> getAddr(String sql, int t) {
			Cursor cur = db.rawQuery(sql, null);
			ArrayList<Address> as = new ArrayList<Address>();
			while (cur.moveToNext()) {
				Address ad = new Address();
				ad.id = cur.getString(0);
				ad.name = cur.getString(1);
				try {
					ad.pid = cur.getString(2);
				} catch (Exception e) {
				}
				try {
					ad.fname = cur.getString(3);
				} catch (Exception e) {
				}
				ad.type = t;
				as.add(ad);
			}
			cur.close();
			return as;
		}

		// 参数为id
		public ArrayList<Address> getCity(String pid) {
			// Flattens cities with their counties. For example, city A with counties a1 and a2,
			// followed by city B, gives [A, a1, a2, B] and index {A: 0, B: 3}.
			index.clear();
			ArrayList<Address> as = getAddr("select * from " + TABLE_CITY
					+ " where pid='" + pid + "'", Address.TYPE_CITY);
			ArrayList<Address> res = new ArrayList<Address>();
			for (Address a : as) {
				index.put(a.name, res.size());
				res.add(a);
				res.addAll(getCounty(a.id));

			}
			return res;
		}

		public ArrayList<Address> getCounty(String cid) {

			return getAddr("select * from " + TABLE_COUNTY + " where cid='"
					+ cid + "'", Address.TYPE_COUNTY);
		}

		public Address getAddressById(String table, String id) {
			Address ad = null;
			Cursor cur = db.rawQuery("select * from " + table + " where id="
					+ id, null);

			if (cur.moveToNext()) {
				ad = new Address();
				ad.id = cur.getString(0);
				ad.name = cur.getString(1);
				try {
					ad.pid = cur.getString(2);
				} catch (Exception e) {

				}
				try {
					ad.fname = cur.getString(3);
				} catch (Exception e) {
				}

			}
			cur.close();
			// A county-table miss retries the same id in the city table; the type is then assigned
			// below from this call's table argument.
			if (ad == null && table.equals(TABLE_COUNTY)) {
				ad = getAddressById(TABLE_CITY, id);
			}
			if (ad != null) {
				if (TABLE_PROVINCE.equals(table)) {
					ad.type = Address.TYPE_PRO;
				} else if (TABLE_CITY.equals(table)) {
					ad.type = Address.TYPE_CITY;
				} else if (TABLE_COUNTY.equals(table)) {
					ad.type = Address.TYPE_COUNTY;
				}
			}
			return ad;
		}

		public Address getAddressByName(String name, String table) {
			Address ad = null;
			Cursor cur = db.rawQuery("select * from " + table
					+ " where name='" + name + "'", null);
			if (cur.moveToNext()) {
				ad = new Address();
				ad.id = cur.getString(0);
				ad.name = cur.getString(1);

				try {
					ad.pid = cur.getString(2);
				} catch (Exception e) {

				}
				try {
					ad.fname = cur.getString(3);
				} catch (Exception e) {
				}

			}
			cur.close();
			// Same fallback by name; the type is set from the table argument as in getAddressById.
			if (ad == null && table.equals(TABLE_COUNTY)) {
				ad = getAddressByName(name, TABLE_CITY);
			}
			if (ad != null) {
				// Any table other than province or city maps to TYPE_COUNTY here, whereas
				// getAddressById leaves the type unset for unknown tables.
				ad.type = TABLE_PROVINCE.equals(table) ? Address.TYPE_PRO : TABLE_CITY.equals(table) ? Address.TYPE_CITY : Address.TYPE_COUNTY;
			}
			return ad;
		}

		/**
		 * All provinces in table order; unlike getProvinces, this applies no sort and keeps no
		 * cache.
		 */
		public ArrayList<Address> getPro() {
			return getAddr("select * from " + TABLE_PROVINCE, Address.TYPE_PRO);
		}

		public class DBHelper extends SQLiteOpenHelper {
			private static final String DB_NAME = "area.db";
			/**
			 * onUpgrade only calls the empty onCreate, so a version change leaves the copied data
			 * unchanged.
			 */
			private static final int DB_VERSION = 2;

			/**
			 * The base constructor does not open the database, so copying the asset here puts
			 * area.db in place before getWritableDatabase runs. A copy failure is only printed,
			 * and the helper goes on to open whatever file is there.
			 */
			public DBHelper(Context context) {
				super(context, DB_NAME, null, DB_VERSION);
				// 把 assets 中的 city.db 复制到应用的数据库目录
				File dbDir = new File(context.getApplicationInfo().dataDir
						+ File.separator + "databases");
				if (!dbDir.exists()) {

					dbDir.mkdir();
				}

				File file = new File(context.getApplicationInfo().dataDir
						+ File.separator + "databases" + File.separator + DB_NAME);

				try {
					copyFile(context.getAssets().open("city.db"), file);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onCreate(SQLiteDatabase db) {

			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion,
					int newVersion) {
				onCreate(db);
			}

		}

	}

	/**
	 * Copies istream into cityFile unless cityFile already exists and the available() counts of
	 * the two streams match, in which case nothing is written. The caller's stream is closed on
	 * every path, so it cannot be reused afterwards.
	 */
	private void copyFile(InputStream istream, File cityFile)
			throws IOException {
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;

		if (!cityFile.exists()) {
			cityFile.createNewFile();
		} else {
			FileInputStream fis = new FileInputStream(cityFile);
			if (fis.available() == istream.available()) {// 如果这两个文件的大小是一样的，那我就认为是同一个文件
				fis.close();
				if (istream != null) {
					istream.close();
				}
				return;
			} else {
				fis.close();
				cityFile.delete();
				cityFile.createNewFile();
			}
		}
		try {
			bis = new BufferedInputStream(istream);
			bos = new BufferedOutputStream(new FileOutputStream(cityFile));

			byte[] buffer = new byte[1024];

			int len;
			// Reads in 1024-byte chunks until -1 and writes only len bytes, so a short final chunk
			// is not padded.
			while ((len = bis.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			bos.flush();
		} finally {
			if (bis != null)
				bis.close();
			if (bos != null)
				bos.close();
			if (istream != null)
				istream.close();
		}
	}

}
