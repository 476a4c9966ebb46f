var locations_list_def = {"101": "Lions", "102": "Cafe"};
