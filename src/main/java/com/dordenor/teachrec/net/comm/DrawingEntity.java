package com.dordenor.teachrec.net.comm;

import java.util.List;

/**
 * A recorded drawing: the canvas size it was drawn on, its points and the points it was drawn over.
 */

public class DrawingEntity {

    private int width;
    private int height;
    private List<PointEntity> points;
    private List<PointEntity> oldPoints;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public List<PointEntity> getPoints() {
        return points;
    }

    public void setPoints(List<PointEntity> points) {
        this.points = points;
    }

    public List<PointEntity> getOldPoints() {
        return oldPoints;
    }

    public void setOldPoints(List<PointEntity> oldPoints) {
        this.oldPoints = oldPoints;
    }
}
