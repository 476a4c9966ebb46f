var labels_json = {"type": "FeatureCollection", "features": []};
