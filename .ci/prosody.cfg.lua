-- Prosody for the module's runs and tests: 127.0.0.1:5222, no TLS, data and logs under target/prosody.
-- Started by .ci/jabber-server from the project's root.
run_as_root = true
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
data_path = "target/prosody"
certificates = "../target/prosody"
log = { info = "target/prosody/prosody.log" }
modules_enabled = { "roster"; "saslauth"; "disco"; "ping" }
modules_disabled = { "offline"; "s2s"; "posix"; "tls" }
authentication = "internal_plain"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
VirtualHost "localhost"
