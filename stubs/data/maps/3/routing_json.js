var routing_json = {"type": "FeatureCollection", "features": []};
