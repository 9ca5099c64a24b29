CREATE TABLE pegawai (
    nip VARCHAR(50) PRIMARY KEY,
    nama_pegawai VARCHAR(255),
    kode_opd VARCHAR(50),
    status_pegawai VARCHAR(50),
    password_hash VARCHAR(100)
);

CREATE TABLE role (
    nip VARCHAR(50),
    nama_role VARCHAR(100)
);
