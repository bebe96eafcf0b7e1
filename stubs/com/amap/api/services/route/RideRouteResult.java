// Stand-in for an AMap route search result the app never asks for (named by OnRouteSearchListener).
package com.amap.api.services.route;

public class RideRouteResult {
}
