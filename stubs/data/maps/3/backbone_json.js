var backbone_json = {"type": "FeatureCollection", "features": []};
