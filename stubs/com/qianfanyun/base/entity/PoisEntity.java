// Stand-in for the host app's POI bean with its point (not served).
package com.qianfanyun.base.entity;

public class PoisEntity {
    private String name;
    private String addr;
    private PointEntity point;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public PointEntity getPoint() {
        return point;
    }

    public void setPoint(PointEntity point) {
        this.point = point;
    }

    public static class PointEntity {
        /** Longitude. */
        private double x;
        /** Latitude. */
        private double y;

        public double getX() {
            return x;
        }

        public void setX(double x) {
            this.x = x;
        }

        public double getY() {
            return y;
        }

        public void setY(double y) {
            this.y = y;
        }
    }
}
