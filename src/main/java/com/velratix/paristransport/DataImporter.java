package com.velratix.paristransport;

import android.content.Context;
import android.util.SparseArray;

import com.velratix.paristransport.persist.LocalDataSource;
import com.velratix.paristransport.transportationpoint.AutolibData;
import com.velratix.paristransport.transportationpoint.BusStopData;
import com.velratix.paristransport.transportationpoint.MetroStationData;
import com.velratix.paristransport.transportationpoint.SpecializedData;
import com.velratix.paristransport.transportationpoint.TransportationPoint;
import com.velratix.paristransport.transportationpoint.VehicleStock;
import com.velratix.paristransport.transportationpoint.VelibData;
import com.evbetix.app.paristransport.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Offer a set of functions that can populate, from scratch, the local database from the CSV files
 * and can retrieve bike and car counts, and also update local database records with those values.
 */
public class DataImporter
{
	private LocalDataSource	dataSource;

	private static final String	                    TAG	               = DataImporter.class.getSimpleName();

	private static SparseArray<VehicleStock>	    mCachedBikesList   = new SparseArray<VehicleStock>();

	private static SparseArray<VehicleStock>	    mCachedCarsList    = new SparseArray<VehicleStock>();

	/**
	 * This is an interned string literal, so any code synchronizing on the literal "lock" shares
	 * this monitor. Holding it during feedDatabase keeps importData from querying half-filled
	 * tables.
	 */
	private static String	                        mLock	           = "lock";

	private static long	                            mBikeExpiryTime;

	private static long	                            mCarExpiryTime;

	/**
	 * Empties the database and fills it up with all the stations from the bundled CSV files.
	 * 
	 * @param context
	 */
	public void feedDatabase(Context context)
	{
		synchronized (mLock)
		{
			dataSource = new LocalDataSource(context);
			dataSource.open();
			// Clearing first lets a rerun rebuild the tables without duplicating rows.
			dataSource.emptyAll();
			InputStream is = context.getResources().openRawResource(R.raw.localisation_arrets_lignes);
			parseMetroCSV(is);
			is = context.getResources().openRawResource(R.raw.gares_transilien);
			parseTransilienCSV(is);
			is = context.getResources().openRawResource(R.raw.localisation_bus_lignes);
			parseBusCSV(is);
			is = context.getResources().openRawResource(R.raw.emplacements_velib);
			parseVelibCSV(is);
			is = context.getResources().openRawResource(R.raw.emplacements_autolib);
			parseAutolibCSV(is);
			
			dataSource.close();
		}
	}

	/**
	 * @param context
	 * @return true if there are no records in the local database
	 */
	public boolean needToImport(Context context)
	{
		dataSource = new LocalDataSource(context);
		dataSource.open();
		int size = dataSource.getSize();
		dataSource.close();
		return size == 0;
	}

	/**
	 * Gets at least minItems items around the given coordinates (all of them when fewer are stored),
	 * widening the search area as needed, and adds them to the items list.
	 * 
	 * @param lat
	 * @param lon
	 */
	public void importData(Context context, List<TransportationPoint> items,
			boolean showMetro, boolean showBus, boolean showVelib, boolean showAutolib, int minItems, double lat,
	        double lon)
	{
		// Returns before items.clear(), so with nothing selected the caller's list keeps its
		// previous contents.
		if (!showMetro && !showBus && !showVelib && !showAutolib)
			return;
		dataSource = new LocalDataSource(context);
		dataSource.open();
		// Clear the list so there's no duplicate entries
		items.clear();
		List<TransportationPoint> list = null;
		/*
		 * Search radius in coordinate degrees, not in km.
		 */
		double maxRadius = 0.1;
		double counter = 0.0;
		double add = 0.005;
		synchronized (mLock)
			{
				// Widen until minItems are found, or until the area covers every longitude
				do
				{
					// Steps of 0.005 degrees up to about 0.1, then each pass adds 2.005, so the
					// half-width goes roughly 0.105, 2.11, 4.115 and so on. That is at most about
					// 180 wide passes before it passes 360. With minItems of 0 or less, only one
					// query runs.
					counter += add;

					// Jump far once past the initial radius so the request ends up returning
					// something
					if (counter > maxRadius)
						counter += 2.0;

					// The box is square in degrees, so it spans less ground east-west than
					// north-south at Paris latitudes.
					list = dataSource.getAllTransportationPoints(showMetro, showBus, showVelib, showAutolib,
					        lat - counter, lat + counter, lon - counter, lon + counter);
				} while (list != null && list.size() < minItems && counter <= 360);
			}
		items.addAll(list);

		dataSource.close();
	}

	private void parseMetroCSV(InputStream is)
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		try
		{
			// Each file runs in its own transaction, so an IOException rolls back only that file;
			// files already imported stay in the database.
			dataSource.beginTransaction();
			String currentLine;
			while ((currentLine = reader.readLine()) != null)
			{
				// String.split drops trailing empty strings, so a row whose last column is empty
				// has length 6 and gets no line list.
				String[] row = currentLine.split("#");
				/* Only keep metro and RER rows */
				if (row.length >= 6 && (row[5].equalsIgnoreCase("metro") || row[5].equalsIgnoreCase("rer")))
				{
					TransportationPoint station = new TransportationPoint();
					MetroStationData stationData = new MetroStationData();
					// Metro and bus ids are offset by 100000000 so they differ from the unshifted
					// Transilien and Velib ids, e.g. id 1234 is stored as 100001234.
					station.setGlobalId(100000000 + Integer.valueOf(row[0]));
					station.setName(row[3]);
					station.setLat(Double.valueOf(row[2]));
					station.setLon(Double.valueOf(row[1]));
					if (row.length == 7)
						fillMetroLines(stationData, row[6]);
					station.setSpecializedData(stationData);
					dataSource.createTransportationPoint(station);
				}
			}
			reader.close();
			dataSource.endTransaction();
		}
		catch (IOException e)
		{
			dataSource.abortTransaction();
		}
	}

	private void parseTransilienCSV(InputStream is)
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		try
		{
			dataSource.beginTransaction();
			String currentLine;
			while ((currentLine = reader.readLine()) != null)
			{
				String[] row = currentLine.split("#");
				/* Skip incomplete rows */
				if (row.length >= 27)
				{
					TransportationPoint station = new TransportationPoint();
					MetroStationData stationData = new MetroStationData();
					station.setGlobalId(Integer.valueOf(row[0]));
					station.setName(row[1]);
					station.setLat(Double.valueOf(row[25]));
					station.setLon(Double.valueOf(row[26]));
					// Columns 7 to 19 flag the lines serving the station
					for (int i = 0; i < 13; i++)
					{
						if (row[i + 7].length() > 0)
							stationData.addLine(i + 31);
					}
					station.setSpecializedData(stationData);
					dataSource.createTransportationPoint(station);
				}
			}
			reader.close();
			dataSource.endTransaction();
		}
		catch (IOException e)
		{
			dataSource.abortTransaction();
		}
	}

	private void parseBusCSV(InputStream is)
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		try
		{
			dataSource.beginTransaction();
			String currentLine;
			while ((currentLine = reader.readLine()) != null)
			{
				String[] row = currentLine.split("#");
				/* Only keep bus rows */
				if (row.length >= 6 && (row[5].equalsIgnoreCase("bus")))
				{
					TransportationPoint station = new TransportationPoint();
					BusStopData stationData = new BusStopData();
					station.setGlobalId(100000000 + Integer.valueOf(row[0]));
					station.setName(row[3]);
					station.setLat(Double.valueOf(row[2]));
					station.setLon(Double.valueOf(row[1]));
					if (row.length == 7)
						fillBusLines(stationData, row[6]);
					station.setSpecializedData(stationData);
					dataSource.createTransportationPoint(station);
				}
			}
			reader.close();
			dataSource.endTransaction();
		}
		catch (IOException e)
		{
			dataSource.abortTransaction();
		}
	}

	/**
	 * @param is
	 */
	private void parseVelibCSV(InputStream is)
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		try
		{
			String currentLine;
			dataSource.beginTransaction();
			currentLine = reader.readLine(); // Top line, should be skipped
			while ((currentLine = reader.readLine()) != null)
			{
				String[] row = currentLine.split(",");
				// Exactly 5 comma-separated columns are expected, so a name containing a comma
				// yields more columns and the row is dropped.
				if (row.length == 5)
				{

					TransportationPoint station = new TransportationPoint();
					VelibData stationData;
					stationData = new VelibData();
					station.setSpecializedData(stationData);
					station.setGlobalId(Integer.valueOf(row[0]));
					station.setName(row[1]);
					station.setLat(Double.valueOf(row[3]));
					station.setLon(Double.valueOf(row[4]));
					dataSource.createTransportationPoint(station);
				}
			}
			reader.close();
			dataSource.endTransaction();
		}
		catch (IOException e)
		{
			dataSource.abortTransaction();
		}
	}
	
	
	/**
	 * @param is
	 */
	private void parseAutolibCSV(InputStream is)
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		try
		{
			String currentLine;
			dataSource.beginTransaction();
			currentLine = reader.readLine(); // Top line, should be skipped
			while ((currentLine = reader.readLine()) != null)
			{
				String[] row = currentLine.split(";");
				// Only rows with exactly 12 semicolon-separated columns are imported.
				if (row.length == 12)
				{
					TransportationPoint station = new TransportationPoint();
					AutolibData stationData;
					stationData = new AutolibData();
					station.setSpecializedData(stationData);
					String[] nameAndTechName = row[1].split("/");
					// Expects a '/' in row[1]: the segment after the first '/' becomes the display
					// name, and the whole field is kept as the technical name that
					// updateVehicleStock matches on.
					station.setName(nameAndTechName[1]);
					station.setTechnicalName(row[1]);
					// Strips 1 leading and 2 trailing characters from the whole field, splits on
					// the comma, then strips each half again; the longitude half drops 2 leading
					// characters, one more than the latitude half.
					String[] temp = row[5].substring(1, row[5].length() - 2).split(",");
					station.setLat(Double.valueOf(temp[0].substring(1, temp[0].length() - 2)));
					station.setLon(Double.valueOf(temp[1].substring(2, temp[1].length() - 2)));
					dataSource.createTransportationPoint(station);
				}
			}
			reader.close();
			dataSource.endTransaction();
		}
		catch (IOException e)
		{
			dataSource.abortTransaction();
		}
	}

	/**
	 * @param stationData
	 * @param toParse
	 */
	private void fillMetroLines(MetroStationData stationData, String toParse)
	{
		String[] lines = toParse.split(" ");
		for (String line : lines)
		{
			// Branch variants 7-2 and 13-2 fold into their main line. 3bis and 7bis get codes 15
			// and 16, and RER A to E get 31 to 35.
			if (line.equals("7-2"))
			{
				stationData.addLine(7);
			}
			else if (line.equals("13-2"))
			{
				stationData.addLine(13);
			}
			else if (line.equals("7bis"))
			{
				stationData.addLine(16);
			}
			else if (line.equals("3bis"))
			{
				stationData.addLine(15);
			}
			else if (line.equals("A"))
			{
				stationData.addLine(31);
			}
			else if (line.equals("B"))
			{
				stationData.addLine(32);
			}
			else if (line.equals("C"))
			{
				stationData.addLine(33);
			}
			else if (line.equals("D"))
			{
				stationData.addLine(34);
			}
			else if (line.equals("E"))
			{
				stationData.addLine(35);
			}
			else
			{
				// Any other token must be a plain number: Integer.parseInt throws
				// NumberFormatException here, and parseMetroCSV catches only IOException.
				stationData.addLine(Integer.parseInt(line));
			}
		}
	}

	/**
	 * @param stationData
	 * @param toParse
	 */
	private void fillBusLines(BusStopData stationData, String toParse)
	{
		String[] lines = toParse.split(" ");
		for (String line : lines)
			try
			{
				// Unlike metro lines, tokens that are not numbers are skipped silently.
				stationData.addLine(Integer.parseInt(line));
			}
			catch (NumberFormatException e)
			{
			}
	}

	/*
	 * Returns the text content of the desired page
	 * @param type 0 should be bike, 1 car
	 * @return text content as a String of the JSON
	 */
	private String downloadVehicleCounts(int type)
	{
		String result = null;
		// The feed addresses are settings: system properties, with the service addresses as defaults
		String URL = type == 0 ? System.getProperty("paristransport.bikeFeed", "https://api.jcdecaux.com/vls/v1/stations?contract=Paris&apiKey=YOUR_API_KEY")
		        : System.getProperty("paristransport.carFeed", "http://vehicle-data.example/content/paris-transport/autolib.php");
		StringBuilder sBuilder = new StringBuilder();

		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(URL);

		HttpResponse reponseHTTP;
		try
		{
			reponseHTTP = httpClient.execute(httpGet);

			StatusLine statusLine = reponseHTTP.getStatusLine();
			// Any status other than 200, and any exception, yields null. Lines are joined without
			// separators, which does not change the meaning of the JSON.
			if (statusLine.getStatusCode() == 200)
			{
				HttpEntity reponseEntity = reponseHTTP.getEntity();
				InputStream input = reponseEntity.getContent();

				BufferedReader reader = new BufferedReader(new InputStreamReader(input));

				String line;
				while ((line = reader.readLine()) != null)
				{
					sBuilder.append(line);
				}

				input.close();
				result = sBuilder.toString();
			}
		}
		catch (Exception e)
		{
		}
		// Each call builds its own client and shuts its connections down here.
		httpClient.getConnectionManager().shutdown();
		return result;
	}

	
	
	/**
	 * @param jsonData
	 * @return Maps the free bike count for a station key to those counts in a sparse array.
	 *         Returns null (therefore missing station records on screen) if there was a problem
	 *         loading the file
	 */
	private SparseArray<VehicleStock> parseBikeCounts(String jsonData)
	{
		SparseArray<VehicleStock> result;
		try
		{
			result = new SparseArray<VehicleStock>();
			JSONArray rootArray = new JSONArray(jsonData);
			for (int i = 0; i < rootArray.length(); i++)
			{
				JSONObject object = rootArray.getJSONObject(i);
				VehicleStock stockCount = new VehicleStock();
				// Keyed by "number", which must match the Velib globalId read from column 0 of the
				// Velib file.
				int stationNum = object.getInt("number");
				stockCount.setVehicles(object.getInt("available_bikes"));
				stockCount.setSpots(object.getInt("available_bike_stands"));
				// Case-sensitive: only the exact value "OPEN" counts as in operation.
				stockCount.setInOperation(object.getString("status").equals("OPEN"));
				result.put(stationNum, stockCount);
			}
		}
		catch (JSONException | NullPointerException e)
		{
			result = null;
		}
		return result;

	}

	/**
	 * @param jsonData
	 * @return Maps the free car count for a station key to those counts in a sparse array.
	 *         Returns null (therefore missing station records on screen) if there was a problem
	 *         loading the file
	 */
	private SparseArray<VehicleStock> parseCarCounts(String jsonData)
	{
		SparseArray<VehicleStock> result;
		try
		{

			result = new SparseArray<VehicleStock>();
			JSONArray rootArray = new JSONArray(jsonData);
			for (int i = 0; i < rootArray.length(); i++)
			{
				JSONObject object = rootArray.getJSONObject(i);
				VehicleStock stockCount = new VehicleStock();
				// Duplicate station_id values overwrite earlier entries. Matching later uses the
				// name, not this key.
				int stationNum = object.getInt("station_id");
				stockCount.setVehicles(object.getInt("cars"));
				stockCount.setSpots(object.getInt("parks"));
				stockCount.setInOperation(true);
				stockCount.setName(object.getString("name"));
				result.put(stationNum, stockCount);
			}
		}
		catch (JSONException | NullPointerException e)
		{
			result = null;
		}
		return result;
	}

	/**
	 * Combines downloading vehicle counts+parsing logic (based on type)
	 * 
	 * @param vehicle
	 *            1 Autolib, 0 Velib
	 * @return The data, or null if an error occurred
	 */
	private SparseArray<VehicleStock> retrieveAndParseVehicleCounts(int vehicle)
	{
		String downloadedText = downloadVehicleCounts(vehicle);
		if (downloadedText != null)
			return vehicle == 0 ? parseBikeCounts(downloadedText)
			        : parseCarCounts(downloadedText);
		return null;

	}

	/**
	 * @return Returns a sparse array mapping the count of free bikes available to a station key.
	 *         Returns null if an error occurred while downloading and/or parsing.
	 */
	public SparseArray<VehicleStock> retrieveOrGetCachedBikeCounts(boolean isOnline)
	{
		// Refetches when online and the cache is null, empty or older than two minutes; offline,
		// the last cached value, possibly null, is returned.
		if (isOnline && (mCachedBikesList == null || mCachedBikesList.size() == 0
		        || System.currentTimeMillis() > mBikeExpiryTime))
		{
			mCachedBikesList = retrieveAndParseVehicleCounts(0);
			// 2 * 60 * 1000 = 120000 ms. The expiry is set even when the fetch returned null, but
			// a null cache is refetched on the next online call anyway.
			mBikeExpiryTime = System.currentTimeMillis() + 2 * 60 * 1000;
		}

		return mCachedBikesList;

	}

	/**
	 * @return Returns a sparse array mapping the count of free cars available to a station key.
	 *         Returns null if an error occurred while downloading and/or parsing.
	 */
	public SparseArray<VehicleStock> retrieveOrGetCachedCarCounts(boolean isOnline)
	{
		if (isOnline && (mCachedCarsList == null || mCachedCarsList.size() == 0
		        || System.currentTimeMillis() > mCarExpiryTime))
		{
			mCachedCarsList = retrieveAndParseVehicleCounts(1);
			mCarExpiryTime = System.currentTimeMillis() + 2 * 60 * 1000;
		}
		return mCachedCarsList;
	}

	/**
	 * @return boolean Returns true if the data in the bike cache is still valid
	 */
	public static boolean isBikeCacheValid()
	{
		// Only the time is checked: this is false before the first fetch (expiry 0) and true for
		// two minutes after a fetch that returned null.
		return System.currentTimeMillis() <= mBikeExpiryTime;
	}

	/**
	 * @return boolean Returns true if the data in the car cache is still valid
	 */
	public static boolean isCarCacheValid()
	{
		return System.currentTimeMillis() <= mCarExpiryTime;
	}

	/**
	 * Takes any specialized data that supports carry a VehicleStock and updates its values with the
	 * provided SparseArray.
	 * 
	 * @param vehicle
	 * @param items
	 * @param availabilities
	 */
	public static void updateVehicleStock(int vehicle, List<TransportationPoint> items,
	        SparseArray<VehicleStock> availabilities)
	{
		if (availabilities != null)
		{
			Map<String, VehicleStock> tempMap = null;
			// Car entries are keyed by name; if two share a name, the later one wins.
			if (vehicle == 1)
			{
				// Autolib stations are matched by technical name
				tempMap = new HashMap<String, VehicleStock>();
				for (int i = 0; i < availabilities.size(); i++)
				{
					VehicleStock temp = availabilities.valueAt(i);
					tempMap.put(temp.getName(), temp);
				}
			}
			for (TransportationPoint tpoint : items)
			{
				SpecializedData specData = tpoint.getSpecializedData();
				// Bikes match data type 2 by globalId; cars match data type 3 by technical name.
				// Stations without an entry keep their previous stock, and any other vehicle value
				// changes nothing.
				if (vehicle == 0)
				{
					if (specData != null && specData.getDataType() == 2)
					{
						VelibData velibData = (VelibData) specData;
						int id = tpoint.getGlobalId();
						VehicleStock availability = availabilities.get(id);
						if (availability != null)
							velibData.setVehicleStock(availability);
					}
				}
				if (vehicle == 1)
				{
					if (specData != null && specData.getDataType() == 3)
					{
						AutolibData autoData = (AutolibData) specData;
						String techName = tpoint.getTechnicalName();
						VehicleStock availability = tempMap.get(techName);
						if (availability != null)
							autoData.setVehicleStock(availability);
					}
				}
			}
		}
	}

}
