/*
 * Computes geometry for polylines: how far a point lies from a polyline, and how to move one end
 * of an edge along that edge. distanceToPolyline works in transformed coordinates and takes the
 * smallest distance over all edges; edges may be straight or circular arcs. It returns zero when a
 * polyline with a face contains the point. moveEndpoint moves an edge's head or tail, and optional
 * arrow points, by a length along the straight edge or around the arc center. Both methods are
 * static and read the polyline's arc angle and points; only moveEndpoint changes the DPoint3
 * objects passed to it.
 */
package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

import java.awt.Polygon;

class MPolylineModule {   
	/**
	 * Returns the smallest distance from (x, y) to any edge, measured after applying trans, or 0
	 * if the point falls inside a filled polyline. For each edge, a point that projects before the
	 * start or past the end is measured to that endpoint. Between them, a straight edge uses the
	 * perpendicular distance and an arc edge uses the gap to its circle.
	 */
	static double distanceToPolyline(MPolyline poly, double x, double y, CTransform3D trans) {
        double dist;
        double mindist = Double.MAX_VALUE;
        double arc = poly.getArcAngle();
        // loop on edges
        int flags = poly.getFlags();
        int n = poly.getPointCount();
        DPoint3 mp0, mp1;
        DPoint3 mp0center = null, mp1center = null;
        double ddx0, ddy0, ddx1, ddy1, dx, dy, dxabs, pdx;
        mp0 = new DPoint3();
        mp1 = new DPoint3();
        // A closed polyline starts at 0 so that (i+n-1)%n also covers the wrap-around edge from
        // point n-1 back to point 0; an open one starts at 1 and skips it.
        for (int i=((flags&MPolyline.CLOSED_FLAG)!=0) ? 0 : 1; i<n; ++i) {
            MPoint p0 = poly.getPoint((i+n-1)%n);
            MPoint p1 = poly.getPoint(i);
            DPoint3 p0l = p0.getLocation();
            DPoint3 p1l = p1.getLocation();
            mp0.set(p0l);
            mp1.set(p1l);
            if(trans!=null) {
                trans.transform(mp0);
                trans.transform(mp1);
            }
            if(arc!=0.0) {
                // The center comes from the untransformed locations and is then copied and
                // transformed, so it is in the same space as mp0 and mp1.
                mp0center = MPolyline.getArcCenter(p0l, p1l, -arc);
                mp1center = new DPoint3(mp0center);
                if(trans!=null) {
                    trans.transform(mp1center);
                }
            }
            ddx0 = x - mp0.x;
            ddy0 = y - mp0.y;
            ddx1 = x - mp1.x;
            ddy1 = y - mp1.y;
            dx   = (mp1.x - mp0.x);
            dy   = (mp1.y - mp0.y);
            dxabs = Math.sqrt(dx*dx + dy*dy);
            dx /= dxabs;
            dy /= dxabs;
                // Signed projected distance to start
            pdx = ddx0*dx + ddy0*dy;
            if(pdx < 0.0) {
                    // Projected outside
                dist = Math.sqrt(ddx0*ddx0 + ddy0*ddy0);
            } else if(ddx1*dx + ddy1*dy > 0.0) {
                    // Projected outside
                dist = Math.sqrt(ddx1*ddx1 + ddy1*ddy1);
            } else if(mp0center!=null) {
                // Radius is the transformed start point's distance to the transformed center; the
                // result is how far the point lies off that circle.
                dist = Math.sqrt((mp0.x - mp1center.x)*(mp0.x - mp1center.x)
                        + (mp0.y - mp1center.y)*(mp0.y - mp1center.y));
                double ddx = x - mp1center.x;
                double ddy = y - mp1center.y;
                dist = Math.abs(dist - Math.sqrt(ddx*ddx + ddy*ddy));
            } else {
                // Cross product of the unit edge direction with the offset from the start, i.e.
                // the perpendicular distance; for (2,3) on edge (0,0)-(4,0) it is 3.
                dist = Math.abs((dx*ddy0 - dy*ddx0));
            }
            if (dist<mindist) {
                mindist = dist;
            }
        }
        if(poly.hasFace()) {
                // check if we are inside the polyline
            int[] xs = new int[n];
            int[] ys = new int[n];
            for (int i=0; i<n; ++i) {
                DPoint3 mp = poly.getPoint(i).getLocation();
                if(trans!=null) {
                    trans.transform(mp);
                }
                // Polygon works in ints, so coordinates and the test point are scaled by 1000
                // before rounding to keep three decimal places.
                xs[i] = (int)Math.round(1000.0*mp.x);
                ys[i] = (int)Math.round(1000.0*mp.y);
            }
            Polygon polyg = new Polygon(xs, ys, xs.length);
            if(polyg.inside((int)Math.round(1000.0*x), (int)Math.round(1000.0*y))) {
                return 0.0;
            }
        }
        return mindist;
    }

	/**
	 * Moves one endpoint by deltaLength along the edge p0-p1 and returns the arc rotation in
	 * degrees, or 0 for a straight edge. With HEAD the tail moves backward; otherwise the head
	 * moves forward. The arrow points then get the same displacement.
	 */
	static double moveEndpoint(MPolyline poly, double deltaLength, DPoint3 p0,
            DPoint3 p1, DPoint3 head, DPoint3 tail, int whichEndpoint,
            DPoint3 arrowHead, DPoint3 arrowTail) {
		double arc = poly.getArcAngle();
		if(arc!=0.0) {
		    double arcRAD = (arc*Math.PI)/180.0;
		    DPoint3 center = MPolyline.getArcCenter(p0, p1, arc);
		    double radius = center.distance(p0);
		    // Arc length divided by radius gives the angle in radians, and its sign follows the
		    // arc's direction; radius 5 and deltaLength 10 give 2 rad, returned as about 114.59
		    // degrees.
		    double rotation = (arcRAD<0) ? -deltaLength/radius : deltaLength/radius;
		    double arrowRotation = rotation;
		    if(whichEndpoint==MPolyline.HEAD) {
		        MPolyline.rotatePoint(center, -arrowRotation, tail);
		        arrowRotation = -arrowRotation;
		    } else {
		        MPolyline.rotatePoint(center, arrowRotation, head);
		    }
		    // The identity checks stop an arrow point that is the same object as head or tail from
		    // being moved a second time.
		    if(arrowHead!=null && arrowHead!=head && arrowHead!=tail) {
		    	MPolyline.rotatePoint(center, arrowRotation, arrowHead);
		    }
		    if(arrowTail!=null && arrowTail!=head && arrowTail!=tail) {
		    	MPolyline.rotatePoint(center, arrowRotation, arrowTail);
		    }
		    return (180.0*rotation)/Math.PI;
		} else {
		    double length = p0.distance(p1);
		    // The unit edge direction is scaled by deltaLength: p0=(0,0,0), p1=(3,4,0),
		    // deltaLength=10 give a delta of (6,8,0).
		    double deltaX = (p1.x-p0.x)/length*deltaLength;
		    double deltaY = (p1.y-p0.y)/length*deltaLength;
		    double deltaZ = (p1.z-p0.z)/length*deltaLength;
		    if(whichEndpoint==MPolyline.HEAD) {
		    	tail.x -= deltaX;
		        tail.y -= deltaY;
		        tail.z -= deltaZ;
		        deltaX = -deltaX;
		        deltaY = -deltaY;
		        deltaZ = -deltaZ;
		    } else {
		        head.x += deltaX;
		        head.y += deltaY;
		        head.z += deltaZ;
		    }
		    if(arrowHead!=null && arrowHead!=head && arrowHead!=tail) {
		        arrowHead.x += deltaX;
		        arrowHead.y += deltaY;
		        arrowHead.z += deltaZ;
		    }
		    if(arrowTail!=null && arrowTail!=head && arrowTail!=tail) {
		        arrowTail.x += deltaX;
		        arrowTail.y += deltaY;
		        arrowTail.z += deltaZ;
		    }
		    return 0.0;	            	
		}
    }
}
