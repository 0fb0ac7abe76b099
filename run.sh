#!/usr/bin/env bash
# 安装（缺少时）并启动 Redis 与 MariaDB，建库、建用户并导入 schema.sql，
# 然后构建并运行测试；给出命令时改为运行该命令，如示例。
set -e
cd "$(dirname "$0")"

if ! command -v redis-server >/dev/null || [ ! -x /usr/sbin/mariadbd ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y redis-server mariadb-server
fi

redis-cli ping >/dev/null 2>&1 || redis-server --daemonize yes
if ! mysqladmin ping >/dev/null 2>&1; then
    service mariadb start || (mysqld_safe >/dev/null 2>&1 &)
    for i in $(seq 30); do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done
fi
for i in $(seq 10); do redis-cli ping >/dev/null 2>&1 && break; sleep 1; done

mysql -uroot -e "CREATE DATABASE IF NOT EXISTS aolai;
    CREATE USER IF NOT EXISTS 'aolai'@'localhost' IDENTIFIED BY 'aolai';
    GRANT ALL ON aolai.* TO 'aolai'@'localhost';"
mysql -uroot aolai < src/main/resources/schema.sql

[ $# -gt 0 ] || set -- mvn -B test
exec "$@"
