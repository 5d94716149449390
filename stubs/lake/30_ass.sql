-- Stand-in for the bank's data lake: ASS (insurance policies sold) of CDCo, closing 2023-12-29.
-- Policy reference: POL + agency (chars 4-8) + -23 + policy number (from char 12); the movement
-- reference is one character followed by the policy number.
USE datalake;
INSERT INTO filiale_sid_compte PARTITION (filiale='CDCo', partition_date='2023-12-29') VALUES ('00101','504','74500000001','7450000000','','',5120.00,DATE'2023-12-29');
INSERT INTO filiale_sid_police_assurance VALUES
 ('POL00101-23AS00000421',DATE'2023-02-14',DATE'2024-02-13','ADI','504',DATE'2023-12-29','CDCo'),
 ('POL00101-23AS00000587',DATE'2023-08-01',DATE'2024-07-31','MRH','504',DATE'2023-12-29','CDCo');
INSERT INTO filiale_sid_mouvement_comptable PARTITION (filiale='CDCo', partition_date='2023-12-29') VALUES
 ('74500000001','ASS','00101','PAS00000421',DATE'2023-12-29','504','850','Commission assurance ADI',DATE'2023-12-29',DATE'2023-12-29',96.00,'C','AS000001','','00101000011','COMASS','ASS0001','00101','1','504','MV001001'),
 ('74500000001','ASS','00101','PAS00000587',DATE'2023-12-29','504','850','Commission assurance MRH',DATE'2023-12-29',DATE'2023-12-29',145.00,'C','AS000002','','00101000021','COMASS','ASS0002','00101','1','504','MV001002');
