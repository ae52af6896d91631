[playlist]
File1=http://radio1.example.com:8000/
Title1=Radio One
Length1=-1
NumberOfEntries=1
Version=2
