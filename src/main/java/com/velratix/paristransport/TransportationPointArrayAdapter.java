/*
 * Builds each row of the station list from a TransportationPoint. getView inflates a row or reuses
 * an old one, sets the name and the text from describe, then hands the needle and distance views
 * to applyOrientation. The distance flag, reference location, azimuth and loading flags live in
 * fields set from outside. The setters only store values, so rows change only when the list is
 * redrawn, for example after notifyDataSetChanged.
 */
package com.velratix.paristransport;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velratix.paristransport.transportationpoint.MetroStationData;
import com.velratix.paristransport.transportationpoint.SpecializedData;
import com.velratix.paristransport.transportationpoint.TransportationPoint;
import com.velratix.paristransport.transportationpoint.VehicleStock;
import com.velratix.paristransport.transportationpoint.VelibData;
import com.evbetix.app.paristransport.R;

import java.util.List;
import java.util.Locale;

/** Rows of the station list: name, lines or vehicle counts, distance and compass needle. */
public class TransportationPointArrayAdapter extends ArrayAdapter<TransportationPoint> {

    // Letters of lines 31 to 43: RER A to E, then Transilien H to U.
    private static final String LINE_LETTERS = "ABCDEHJKLNPRU";

    private boolean mShowDistance;
    private Location mReferencePoint;
    /**
     * Heading subtracted from each bearing in applyOrientation to set the needle's rotation.
     */
    private float mAzimuth;
    private boolean mBikesLoading;
    private boolean mCarsLoading;

    public TransportationPointArrayAdapter(Context context, int resource,
            List<TransportationPoint> objects) {
        super(context, resource, objects);
    }

    public void setData(List<TransportationPoint> data) {
        // With notification off, clear and addAll don't each signal the list. The single
        // notifyDataSetChanged then redraws once, and ArrayAdapter turns notification back on at
        // that call.
        setNotifyOnChange(false);
        clear();
        addAll(data);
        notifyDataSetChanged();
    }

    public void setShowDistance(boolean showDistance) {
        mShowDistance = showDistance;
    }

    public void setReferencePoint(Location referencePoint) {
        mReferencePoint = referencePoint;
    }

    public void setAzimuth(float azimuth) {
        mAzimuth = azimuth;
    }

    public void setBikesLoading(boolean loading) {
        mBikesLoading = loading;
    }

    public void setCarsLoading(boolean loading) {
        mCarsLoading = loading;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row is kept as it is, and every view in it is set again below, so values from
        // another point don't remain.
        if (row == null) {
            row = LayoutInflater.from(getContext())
                    .inflate(R.layout.orientation_list_item, parent, false);
        }
        TransportationPoint point = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(point.getName());
        ((TextView) row.findViewById(R.id.lines)).setText(describe(point.getSpecializedData()));
        applyOrientation(point, (ImageView) row.findViewById(R.id.compass_needle),
                (TextView) row.findViewById(android.R.id.text2));
        return row;
    }

    /** Shows the distance and turns the needle toward the point, when distance is shown. */
    public void applyOrientation(TransportationPoint point, ImageView needle, TextView distanceView) {
        // Both views are reset here because a recycled row may still show an earlier point's
        // needle and distance.
        if (!mShowDistance || mReferencePoint == null) {
            needle.setVisibility(View.INVISIBLE);
            distanceView.setText("");
            return;
        }
        // The copy keeps the reference's other fields, and only the coordinates are replaced,
        // which gives bearingTo a target.
        Location target = new Location(mReferencePoint);
        target.setLatitude(point.getLat());
        target.setLongitude(point.getLon());
        needle.setVisibility(View.VISIBLE);
        // The rotation is the bearing minus the heading: a bearing of 90 with an azimuth of 30
        // turns the needle 60 degrees.
        needle.setRotation(mReferencePoint.bearingTo(target) - mAzimuth);
        // The distance is read from the point, not computed from the reference location. 850 gives
        // "850 m", while 1234 gives "1,2 km", because the French locale uses a comma.
        int dist = point.getDist();
        distanceView.setText(dist < 1000 ? dist + " m"
                : String.format(Locale.FRANCE, "%.1f km", dist / 1000f));
    }

    private String describe(SpecializedData data) {
        int type = data.getDataType();
        // Types 2 and 3 must be VelibData and every other type must be MetroStationData, or the
        // casts throw ClassCastException.
        if (type == 2 || type == 3) {
            VehicleStock stock = ((VelibData) data).getVehicleStock();
            // The loading check comes before the null check, so an ellipsis shows while counts
            // load even when an older stock is present.
            if (type == 2 ? mBikesLoading : mCarsLoading) {
                return "\u2026";
            }
            if (stock == null) {
                return "";
            }
            return stock.getVehicles() + (type == 2 ? " v\u00e9los, " : " voitures, ")
                    + stock.getSpots() + " places";
        }
        MetroStationData lines = (MetroStationData) data;
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < lines.getLinesCount(); i++) {
            int line = lines.getLineNumber(i);
            text.append(i > 0 ? " " : "").append(type == 4 ? String.valueOf(line) : lineName(line));
        }
        return text.toString();
    }

    // Line numbers as DataImporter stores them: 15 = 3bis, 16 = 7bis, 31 to 43 lettered lines.
    private static String lineName(int line) {
        if (line == 15 || line == 16) {
            return "M" + (line == 15 ? "3bis" : "7bis");
        }
        if (line >= 31 && line <= 43) {
            return (line <= 35 ? "RER " : "Ligne ") + LINE_LETTERS.charAt(line - 31);
        }
        return "M" + line;
    }
}
