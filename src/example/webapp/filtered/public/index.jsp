<html><body><p>A public page: anyone may see it.</p></body></html>
