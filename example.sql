INSERT INTO Instances (_id, Name, Active) VALUES (1, 'Main grounds', 1);
INSERT INTO Locations (_id, InstanceID, Name) VALUES (1, 1, 'Mud pit');
INSERT INTO Events (_id, LocationID, DataTypeIndex, Name) VALUES (1, 1, 1, 'Tug of war');
INSERT INTO Times (_id, StartDate, EndDate) VALUES (1, 1790000000, 1790003600);
INSERT INTO TimeAssociations (_id, TimeID, ParentID, ParentType) VALUES (1, 1, 1, 1);
