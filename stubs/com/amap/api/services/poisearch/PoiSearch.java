// Replacement for the search SDK's POI search (a server): searches pois.tsv beside this file by
// keyword, type, city and bound, sorts by distance, pages, and answers later on the main looper.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class PoiSearch {
    public static final int CODE_SUCCESS = 1000;
    public static final int CODE_INVALID_PARAMS = 1001;
    public static final int CODE_SERVICE_ERROR = 1002;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) throws AMapException {
        this.query = query;
    }

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int code);

        /**
         * Nothing here ever calls this, since the stub has no search by POI id, unlike the SDK's
         * searchPOIIdAsyn.
         */
        void onPoiItemSearched(PoiItem item, int code);
    }

    public static class Query {
        private final String query;
        private final String ctgr;
        private final String city;
        private boolean cityLimit;
        private int pageSize = 20;
        private int pageNum;

        /** Keyword, type ("|" between several) and city; empty means any. */
        public Query(String query, String ctgr, String city) {
            this.query = query == null ? "" : query;
            this.ctgr = ctgr == null ? "" : ctgr;
            this.city = city == null ? "" : city;
        }

        /** True keeps results inside the city; false prefers them and falls back to all cities. */
        public void setCityLimit(boolean cityLimit) {
            this.cityLimit = cityLimit;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        /** The first page is 0. */
        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Query)) {
                return false;
            }
            Query q = (Query) o;
            return query.equals(q.query) && ctgr.equals(q.ctgr) && city.equals(q.city)
                    && cityLimit == q.cityLimit && pageSize == q.pageSize && pageNum == q.pageNum;
        }

        @Override
        public int hashCode() {
            return Objects.hash(query, ctgr, city, cityLimit, pageSize, pageNum);
        }
    }

    /**
     * Only a circle is supported here, unlike the SDK's SearchBound, which also takes rectangles
     * and polygons.
     */
    public static class SearchBound {
        private final LatLonPoint center;
        private final int radiusInMeters;
        private final boolean isDistanceSort;

        public SearchBound(LatLonPoint center, int radiusInMeters, boolean isDistanceSort) {
            this.center = center;
            this.radiusInMeters = radiusInMeters;
            this.isDistanceSort = isDistanceSort;
        }
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void searchPOIAsyn() {
        // Reading and filtering the data also happen inside this posted task on the main looper,
        // whereas the SDK searches on a worker thread and only answers on the main one.
        mainHandler.post(() -> {
            if (listener == null) {
                return;
            }
            try {
                listener.onPoiSearched(new PoiResult(query, search()), CODE_SUCCESS);
            } catch (AMapException e) {
                listener.onPoiSearched(null, e.getErrorCode());
            }
        });
    }

    private ArrayList<PoiItem> search() throws AMapException {
        if (query.query.isEmpty() && query.ctgr.isEmpty()) {
            throw new AMapException("keyword or type needed", CODE_INVALID_PARAMS);
        }
        if (query.pageSize < 1 || query.pageNum < 0) {
            throw new AMapException("bad page", CODE_INVALID_PARAMS);
        }
        if (bound != null && (bound.radiusInMeters <= 0 || Math.abs(bound.center.getLatitude()) > 90
                || Math.abs(bound.center.getLongitude()) > 180)) {
            throw new AMapException("bad bound", CODE_INVALID_PARAMS);
        }
        List<Row> matches = new ArrayList<>();
        List<Row> inCity = new ArrayList<>();
        for (Row row : readRows()) {
            if (matchesKeyword(row) && matchesType(row) && (bound == null || distance(row) <= bound.radiusInMeters)) {
                matches.add(row);
                if (row.item.getCityName().startsWith(query.city)) {
                    inCity.add(row);
                }
            }
        }
        if (query.cityLimit || !inCity.isEmpty()) {
            matches = inCity;
        }
        if (bound != null && bound.isDistanceSort) {
            matches.sort(Comparator.comparingDouble(this::distance));
        }
        ArrayList<PoiItem> page = new ArrayList<>();
        for (int i = query.pageNum * query.pageSize; i < matches.size() && page.size() < query.pageSize; i++) {
            page.add(matches.get(i).item);
        }
        return page;
    }

    private boolean matchesKeyword(Row row) {
        return row.item.getTitle().contains(query.query) || row.type.contains(query.query)
                || row.item.getSnippet().contains(query.query);
    }

    private boolean matchesType(Row row) {
        for (String type : query.ctgr.split("\\|")) {
            if (row.type.contains(type)) {
                return true;
            }
        }
        return false;
    }

    /** Great-circle distance in metres from the bound's centre. */
    private double distance(Row row) {
        LatLonPoint a = bound.center;
        LatLonPoint b = row.item.getLatLonPoint();
        double dLat = Math.toRadians(b.getLatitude() - a.getLatitude());
        double dLng = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.getLatitude()))
                * Math.cos(Math.toRadians(b.getLatitude())) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static List<Row> readRows() throws AMapException {
        List<Row> rows = new ArrayList<>();
        try (InputStream in = PoiSearch.class.getResourceAsStream("pois.tsv")) {
            if (in == null) {
                throw new AMapException("no POI data", CODE_SERVICE_ERROR);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\t");
                LatLonPoint point = new LatLonPoint(Double.parseDouble(f[5]), Double.parseDouble(f[6]));
                rows.add(new Row(f[1], new PoiItem(f[0], f[2], f[3], f[4], point)));
            }
        } catch (IOException e) {
            throw new AMapException("POI data unreadable: " + e.getMessage(), CODE_SERVICE_ERROR);
        }
        return rows;
    }

    private static class Row {
        final String type;
        final PoiItem item;

        Row(String type, PoiItem item) {
            this.type = type;
            this.item = item;
        }
    }
}
