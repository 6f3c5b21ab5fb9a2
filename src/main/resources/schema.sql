CREATE TABLE IF NOT EXISTS license (
  id INT PRIMARY KEY,
  license_key VARCHAR(4096) NOT NULL,
  ixravan_plan VARCHAR(64)
);
