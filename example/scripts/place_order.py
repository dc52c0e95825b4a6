import requests

BASE = "http://localhost:3000"


def place_order(order):
    return requests.post(BASE + "/api/orders", json=order)
